/*
 * Declares an empty abstract base type that has no members.
 */
package com.teltevio.stonepass.libstonepass_sdk;

public abstract class SdkBase { }
