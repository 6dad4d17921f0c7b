package com.zalsano.autolocator.utils;

parcelable LocatorInfo;
