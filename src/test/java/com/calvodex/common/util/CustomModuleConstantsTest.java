/*
 * Covers the lookups on CustomModuleConstants: a custom data type found from a UDF column name,
 * and a custom field type found from its display name.
 */
package com.calvodex.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calvodex.common.util.CustomModuleConstants.CustomDataType;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import org.junit.jupiter.api.Test;

class CustomModuleConstantsTest {

	@Test
	void udfColumnNameGivesItsDataType() {
		assertEquals(CustomDataType.DOUBLE, CustomDataType.getByColumnName("UDF_DOUBLE12"));
		assertEquals(CustomDataType.DATE, CustomDataType.getByColumnName("UDF_DATE1"));
		// Both a UDF name with no trailing number and a non-UDF column give null rather than an
		// exception.
		assertNull(CustomDataType.getByColumnName("UDF_CHAR"));
		assertNull(CustomDataType.getByColumnName("TITLE"));
	}

	@Test
	void fieldTypeIsFoundFromItsDisplayName() {
		assertEquals(CustomFieldType.PICK_LIST, CustomFieldType.getFieldType("Pick List Field"));
		assertEquals(CustomFieldType.DATE_TIME, CustomFieldType.getFieldType("Date/Time"));
		// The lookup takes the display name; passing the constant's own name throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> CustomFieldType.getFieldType("PICK_LIST"));
	}
}
