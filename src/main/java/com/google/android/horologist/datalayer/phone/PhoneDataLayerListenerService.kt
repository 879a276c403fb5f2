/*
 * Runs the phone-side data layer helper inside a service. The helper and its registry are built
 * lazily on first use and share a coroutine scope on the IO dispatcher, which is cancelled when
 * the service is destroyed.
 */
package com.google.android.horologist.datalayer.phone

import com.google.android.horologist.data.WearDataLayerRegistry
import com.google.android.horologist.data.apphelper.DataLayerAppHelper
import com.google.android.horologist.data.apphelper.DataLayerAppHelperService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

public class PhoneDataLayerListenerService : DataLayerAppHelperService() {

    /**
     * The registry below is given this scope, so its coroutines end together with the service.
     */
    private val serviceScope: CoroutineScope = CoroutineScope(Dispatchers.IO + Job())

    override val appHelper: DataLayerAppHelper by lazy {
        PhoneDataLayerAppHelper(
            this,
            WearDataLayerRegistry.fromContext(this, serviceScope)
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
    }
}
