package com.belbelio.streamline.protocol.gator.v22.perf;

import com.belbelio.streamline.protocol.gator.v22.IMessageCodecContextV22;

/**
 * The codec context of the perf frames; one context serves every v22 frame.
 */
public interface IMessageCodecContextPerfV22 extends IMessageCodecContextV22 {
}
