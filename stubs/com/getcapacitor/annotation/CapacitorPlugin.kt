// Stand-in for Capacitor's annotation (the host program is not built here): names a plug-in and its
// permission aliases.
package com.getcapacitor.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String, val permissions: Array<Permission> = [])
