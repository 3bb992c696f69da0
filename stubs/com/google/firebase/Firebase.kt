/*
 * Stand-in for the Firebase SDK entry point (outside code that can't be had here): the receiver of
 * the remoteConfig extension, nothing more.
 */
package com.google.firebase

object Firebase
