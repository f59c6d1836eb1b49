/*
 * Receives the outcome of IabHelper setup and logs its message only when setup did not succeed; a
 * successful setup produces no output.
 */
package com.norleren.gl

import com.norleren.gl.iab.IabHelper
import com.norleren.gl.iab.IabResult
import com.norleren.gl.session.FirePigException.logger as Logger

internal object IabSetupLogger: IabHelper.OnIabSetupFinishedListener {
    override fun onIabSetupFinished(result: IabResult) {
        if (!result.isSuccess())
            Logger.log("IAB init result:", result.getMessage())
    }
}
