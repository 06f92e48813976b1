package expo.modules.undertoneaudio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** 正在放的这一集：锁屏、小组件和桌面歌词显示的文字。cueTitles 与码点一一对应。 */
class NowPlayingRecord : Record {
    @Field var title: String = ""
    @Field var show: String = ""
    @Field var artist: String = ""
    @Field var artworkUrl: String = ""
    @Field var cueTitles: List<String> = emptyList()
}
