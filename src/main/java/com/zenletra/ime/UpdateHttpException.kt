/*
 * Turns an update-server HTTP failure into an IOException whose message includes the status code.
 */
package com.zenletra.ime

import java.io.IOException

internal class UpdateHttpException(val status: Int) : IOException("更新服务器暂不可用（HTTP $status）")
