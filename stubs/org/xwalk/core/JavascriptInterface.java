// Stand-in for Crosswalk's JavascriptInterface (org.xwalk.core is not served here): marks the
// methods that a page may call through a bridge object.
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
