// Stand-in for the phone-number sign-in SDK (not served): the callback type of a bridge task
// (held as a type only).
package com.mobile.auth.gatewayauth;

public interface AuthRequest {
}
