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
		assertEquals("DOUBLE", CustomDataType.getByColumnName("UDF_DOUBLE12").getDBDataType());
		assertEquals(CustomDataType.DATE, CustomDataType.getByColumnName("UDF_DATE1"));
		assertNull(CustomDataType.getByColumnName("UDF_CHAR"));
		assertNull(CustomDataType.getByColumnName("TITLE"));
	}

	@Test
	void fieldTypeIsFoundFromItsDisplayName() {
		assertEquals("udf_pick_301", CustomFieldType.getFieldType("Pick List Field").getApiName() + "_" + 301L);
		assertEquals(CustomFieldType.DATE_TIME, CustomFieldType.getFieldType("Date/Time"));
		assertEquals("UDF_DATE", CustomFieldType.DATE_TIME.getColumnName());
		assertThrows(IllegalArgumentException.class, () -> CustomFieldType.getFieldType("PICK_LIST"));
	}
}
