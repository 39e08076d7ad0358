// Stand-in for the proxy interface that Realm's annotation processor generates for Render.
package io.realm;

public interface am {
}
