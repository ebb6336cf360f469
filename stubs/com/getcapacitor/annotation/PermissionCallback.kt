// Stand-in for Capacitor's annotation (the host program is not built here): marks the method a
// permission request answers.
package com.getcapacitor.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PermissionCallback
