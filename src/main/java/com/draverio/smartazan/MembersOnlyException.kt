/*
 * Exception whose message is always the fixed text "Not available."
 */
package com.draverio.smartazan

class MembersOnlyException : Exception("Not available.")
