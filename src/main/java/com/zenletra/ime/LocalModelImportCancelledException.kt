/*
 * A CancellationException subclass with a fixed message, used for a cancelled model import.
 */
package com.zenletra.ime

import java.util.concurrent.CancellationException

internal class LocalModelImportCancelledException :
    CancellationException("模型导入已取消")
