/*
 * Connects Gson to the older client JsonSerializer interface. A GsonBuilder set up by the caller's
 * block creates one Gson instance, which writes outgoing objects as text content and parses
 * incoming bodies into the requested type.
 */
@file:Suppress("DEPRECATION_ERROR")

package io.ktor.client.plugins.gson

import com.google.gson.GsonBuilder
import io.ktor.client.plugins.json.JsonSerializer
import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.reifiedType
import io.ktor.utils.io.core.readText
import kotlinx.io.Source

@Deprecated(
    "Please use ContentNegotiation plugin and its converters: " +
        "https://ktor.io/docs/migration-to-20x.html#serialization-client",
    level = DeprecationLevel.ERROR
)
public class GsonSerializer(
    block: GsonBuilder.() -> Unit = {}
) : JsonSerializer {
    // The block runs once, at construction, and every later write and read uses this single
    // instance.
    private val backend = GsonBuilder().apply(block).create()

    override fun write(data: Any, contentType: ContentType): OutgoingContent =
        TextContent(backend.toJson(data), contentType)

    // The whole body is read as text first. reifiedType gives Gson the full target type, including
    // generic arguments.
    override fun read(type: TypeInfo, body: Source): Any =
        backend.fromJson(body.readText(), type.reifiedType)
}
