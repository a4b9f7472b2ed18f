package com.garrirex.deployment.customer;

/** A global plugin of the example tenant. */
public class GlobalPlugin {
    public String name() {
        return "global";
    }
}
