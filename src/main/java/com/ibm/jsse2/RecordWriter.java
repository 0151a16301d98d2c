package com.ibm.jsse2;

/**
 * A writer of records.
 */
interface RecordWriter
{
}
