package com.garrirex.deployment.customer.auto;

/** A plugin of the example tenant's product Auto. */
public class AutoPlugin {
    public String name() {
        return "auto";
    }
}
