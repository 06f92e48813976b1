// Stand-in for expo-ui (expo.modules.ui): the records the unnamed pieces read.
package expo.modules.ui

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class TopAppBarProps(@Field val title: String = "") : Record

class SnackbarShowOptions(
  @Field val message: String = "",
  @Field val actionLabel: String? = null,
  @Field val withDismissAction: Boolean = false,
  @Field val duration: String? = null,
) : Record
