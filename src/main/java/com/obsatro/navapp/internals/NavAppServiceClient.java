/*
 * Supplies ServiceClient with the Intent it binds to: the action named after IApiService, limited
 * to the NavApp's package.
 */
package com.obsatro.navapp.internals;

import android.content.Context;
import android.content.Intent;

import com.obsatro.navapp.ErrorCallback;
import com.obsatro.navui.api.IApiService;

/**
 * The ServiceClient that links a client app to the NavApp's IApiService.
 */
public class NavAppServiceClient extends ServiceClient {

    /**
     * @param context the client app's context
     * @param errorCallback receives the errors that close this client
     */
    public NavAppServiceClient(Context context, ErrorCallback errorCallback) {
        super(context, errorCallback, "NavAppServiceClient");
    }

    @Override
    protected Intent getServiceIntent() {
        // setPackage restricts resolution of the Intent to that one package.
        return new Intent(IApiService.class.getName()).setPackage("com.obsatro.navui");
    }
}
