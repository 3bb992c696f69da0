/* Stand-in for the Usercentrics SDK (not served here): see com.usercentrics.sdk.Usercentrics. */
package com.usercentrics.sdk.models.common

enum class UsercentricsLoggerLevel { NONE, ERROR, WARNING, DEBUG }
