package expo.modules.undertonesystem

import expo.modules.kotlin.exception.CodedException

// 这台设备上没有系统翻译。
class TranslationUnavailableException : CodedException("系统翻译不可用")
