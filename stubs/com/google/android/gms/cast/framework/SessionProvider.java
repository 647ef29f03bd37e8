// Stand-in for Google Play services' com.google.android.gms.cast.framework.SessionProvider (served
// by no registry here): makes the sessions of one route category. The stand-in CastContext makes
// Cast sessions only, and asks for no others.
package com.google.android.gms.cast.framework;

/**
 * Empty, unlike Play services' SessionProvider, which creates sessions.
 */
public abstract class SessionProvider {
}
