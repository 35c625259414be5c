/*
 * Ktor TypeBase token for HttpResponse; the suppressions allow extending that non-public base
 * type.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package tech.dalmevo.api.api

import io.ktor.client.call.TypeBase
import io.ktor.client.response.HttpResponse

class AppUserProfileResponseType : TypeBase<HttpResponse>()
