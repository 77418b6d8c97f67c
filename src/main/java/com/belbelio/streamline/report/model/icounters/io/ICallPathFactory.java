/*
 * Builds call path nodes of type T under an optional parent. A node is built from one of three
 * sources: a thread uid with an optional thread, a VM uid, or a function view. Each method is also
 * given an id and a counter set factory.
 */
package com.belbelio.streamline.report.model.icounters.io;

import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctionView;
import com.belbelio.streamline.report.model.icounters.callpathsandfunctions.IInstructionCounterCallPathCounterSetFactory;
import com.belbelio.streamline.report.model.uids.UniqueThread;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public interface ICallPathFactory<T extends ICallPath> {
	/**
	 * Builds a node for an int uid, with an optional text form and an optional owning thread.
	 */
	@NonNull
	T createForUID(int id, @Nullable T parent, int uid, @Nullable String uidString,
			@NonNull IInstructionCounterCallPathCounterSetFactory counterSetFactory, @Nullable UniqueThread thread);

	/**
	 * Builds a node for a long VM uid, which has no thread argument.
	 */
	@NonNull
	T createForVmUID(int id, @Nullable T parent, long vmUid, @Nullable String vmUidString,
			@NonNull IInstructionCounterCallPathCounterSetFactory counterSetFactory);
	
	@NonNull
	T createForFunction(int id, @Nullable T parent, @NonNull IInstructionCounterFunctionView function, @NonNull IInstructionCounterCallPathCounterSetFactory counterSetFactory);
}
