package com.belbelio.streamline.protocol.gator.v22.perf;

import com.belbelio.streamline.protocol.gator.v22.BlockCounterFrame;
import com.belbelio.streamline.protocol.gator.v22.ExternalFrame;
import com.belbelio.streamline.protocol.gator.v22.MetadataFrame;
import com.belbelio.streamline.protocol.gator.v22.ProcFrame;
import com.belbelio.streamline.protocol.gator.v22.SummaryFrame;

/**
 * Takes every frame of a v22 capture with perf data, as the frame codecs stream it.
 */
public interface IStreamingMessageConsumerPerfV22
        extends BlockCounterFrame.IBlockCounterFrameConsumer, ExternalFrame.IExternalFrameConsumer,
        MetadataFrame.IMetadataFrameConsumer, ProcFrame.IProcFrameConsumer, SummaryFrame.ISummaryFrameConsumer,
        PerfAuxFrame.IPerfAuxFrameConsumer, PerfDataFrame.IPerfDataFrameConsumer,
        PerfSyncThreadFrame.IPerfSyncThreadFrameConsumer {
}
