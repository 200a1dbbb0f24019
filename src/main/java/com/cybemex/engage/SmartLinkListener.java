/*
 * Serializable callback that receives a smart link with its result status.
 */
package com.cybemex.engage;

import java.io.Serializable;

public interface SmartLinkListener extends Serializable {
	void onResult(SmartLink result, SmartLinkResult status);
}
