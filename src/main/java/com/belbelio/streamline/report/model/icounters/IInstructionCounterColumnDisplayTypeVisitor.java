/*
 * A visitor over how columns are displayed; number columns are the only kind it handles, through
 * displayAsNumber.
 */
package com.belbelio.streamline.report.model.icounters;

/**
 * Chooses how a column is shown, by the kind of column.
 */
public interface IInstructionCounterColumnDisplayTypeVisitor<T, U, R, E extends Throwable> {

	R displayAsNumber(U data, IInstructionCounterNumberColumn<T> column) throws E;
}
