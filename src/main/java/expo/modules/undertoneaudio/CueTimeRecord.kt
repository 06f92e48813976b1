/*
 * One cue's start time in milliseconds, passed from JavaScript.
 */
package expo.modules.undertoneaudio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** 一个码点：起点（毫秒）。JS 传 `{ begin }`。 */
class CueTimeRecord : Record {
    @Field var begin: Double = 0.0
}
