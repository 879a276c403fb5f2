/*
 * Top-level helpers that read the current user from LoginProvider.inst; Java calls them through
 * LoginProviderKt.
 */
@file:JvmName("LoginProviderKt")

package org.syriren.app.data

fun isLogged(): Boolean
{
    return org.syriren.app.data.loggedUser() !== null;
}

fun loggedUser(): LoginProvider.LoggedInUser?
{
    return LoginProvider.inst.user;
}

fun loggedSyriren(): String? {
    return org.syriren.app.data.loggedUser()?.syriren
}
