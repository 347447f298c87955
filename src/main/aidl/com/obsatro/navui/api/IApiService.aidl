package com.obsatro.navui.api;

import com.obsatro.navui.api.IApiSession;

/**
 * The NavApp's service. A client binds to it and opens one session.
 */
interface IApiService {
    IApiSession getSession();
}
