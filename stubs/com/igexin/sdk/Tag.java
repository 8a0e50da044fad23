// Stand-in for the Getui push SDK's com.igexin.sdk.Tag (the Getui SDK is not served by any
// registry): one push tag, by name.
package com.igexin.sdk;

public class Tag {
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
