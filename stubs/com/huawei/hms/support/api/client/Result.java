package com.huawei.hms.support.api.client;

/**
 * Stand-in for the mobile-services SDK's base class of API results, which no registry serves.
 * app.push's PushResult only extends it.
 */
public abstract class Result {
}
