package expo.modules.undertonesystem

import expo.modules.kotlin.exception.CodedException

// 取不到应用的 PSS。
class MemoryFootprintException : CodedException("取不到内存占用")
