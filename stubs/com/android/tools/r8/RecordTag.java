/*
 * Stand-in for R8's runtime class com.android.tools.r8.RecordTag, the base class that R8 gives to
 * desugared Java records. R8 ships it inside the built app; no registry reachable here serves it,
 * so the main build compiles this empty base class from stubs/.
 */
package com.android.tools.r8;

public abstract class RecordTag {
}
