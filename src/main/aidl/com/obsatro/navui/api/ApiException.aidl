package com.obsatro.navui.api;

parcelable ApiException;
