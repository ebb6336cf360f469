// Stand-in for Capacitor's annotation (the host program is not built here): marks a method that
// JavaScript may call.
package com.getcapacitor

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod
