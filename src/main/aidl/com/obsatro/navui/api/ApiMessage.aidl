package com.obsatro.navui.api;

parcelable ApiMessage;
