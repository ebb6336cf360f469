// Stand-in for Capacitor's annotation (the host program is not built here): one permission alias
// and the Android permissions it stands for.
package com.getcapacitor.annotation

@Retention(AnnotationRetention.RUNTIME)
annotation class Permission(val alias: String, val strings: Array<String>)
