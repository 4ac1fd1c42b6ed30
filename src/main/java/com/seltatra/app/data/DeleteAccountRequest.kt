/*
 * Applied to a Ktor HttpRequestBuilder, it makes the request a POST, copies the caller's headers,
 * and adds a region header both before and after encoding the body. The encoded result's kind
 * decides which body and body type are set.
 */
package com.seltatra.app.data

import io.github.jan.supabase.functions.FunctionRegion
import io.github.jan.supabase.functions.Functions
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.Headers
import io.ktor.http.HttpMessageBuilder
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.InternalAPI
import kotlinx.serialization.json.JsonObject

/**
 * Configures the POST request of the account deletion function call: headers, region and the
 * JSON body encoded with the Functions serializer.
 */
class DeleteAccountRequest(
    private val lastRegion: FunctionRegion,
    private val headers: Headers,
    private val firstRegion: FunctionRegion,
    private val functions: Functions,
    private val body: Any,
) : (HttpRequestBuilder) -> Unit {
    @OptIn(InternalAPI::class)
    override fun invoke(request: HttpRequestBuilder) {
        request.method = HttpMethod.Post
        // Caller headers are copied first, so the region headers follow them.
        request.headers.appendAll(headers)
        val requestBuilder: HttpMessageBuilder = request
        // Ktor's header call appends instead of replacing, so together with the later call the
        // request carries two x-region values, firstRegion then lastRegion.
        requestBuilder.header("x-region", firstRegion.value)
        val serializer = functions.serializer
        // The body is encoded as a JsonObject whatever its runtime type is.
        val serializedBody: Any? = serializer.encode(kotlin.reflect.typeOf<JsonObject>(), body)
        if (serializedBody == null) {
            request.body = NullBody
            request.bodyType = io.ktor.util.reflect.typeInfo<String>()
        } else if (serializedBody is OutgoingContent) {
            // Ready-made content is sent as it is, so no type info is needed.
            request.body = serializedBody
            request.bodyType = null
        } else {
            // Any other encoded value is declared as a String body.
            request.body = serializedBody
            request.bodyType = io.ktor.util.reflect.typeInfo<String>()
        }
        requestBuilder.header("x-region", lastRegion.value)
    }
}
