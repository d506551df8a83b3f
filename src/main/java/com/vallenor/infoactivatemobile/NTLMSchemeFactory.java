/*
 * Each call to newInstance returns a new NTLMScheme wrapping its own new CIFSEngine, so schemes
 * share no engine state.
 */
package com.vallenor.infoactivatemobile;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

/** Creates NTLM authentication schemes backed by a CIFSEngine. */
public class NTLMSchemeFactory implements AuthSchemeFactory {
    public AuthScheme newInstance(final HttpParams params) {
        return new NTLMScheme(new CIFSEngine());
    }
}
