// Stand-in for the proxy interface that Realm's annotation processor generates for Render.
package io.realm;

public interface fr_ralvonix_looq_model_realm_RenderRealmProxyInterface {
}
