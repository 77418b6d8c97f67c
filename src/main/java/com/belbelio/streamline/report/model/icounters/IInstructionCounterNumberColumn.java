/*
 * Describes a counter column: its title and tooltips, the counter source it reads, and the number
 * it shows for each row value. The display visitor decides how the column is drawn.
 */
package com.belbelio.streamline.report.model.icounters;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A table column that shows a number for each row value of type T.
 */
public interface IInstructionCounterNumberColumn<T> {

	<U, R, E extends Throwable> R acceptDisplayTypeVisitor(
			@NonNull IInstructionCounterColumnDisplayTypeVisitor<T, U, R, E> visitor, U data) throws E;

	/**
	 * The source whose counters fill this column.
	 */
	@NonNull IInstructionCounterSource getInstructionCounterSource();

	@NonNull String getTitle();

	@NonNull String getTitleTooltip();

	@NonNull String getValueTooltip(@NonNull T value);

	/** @return the number shown for the value, or null for none */
	@Nullable Long mapToNumber(@NonNull T value);
}
