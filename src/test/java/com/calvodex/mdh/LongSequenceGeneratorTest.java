package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Keys of rows added through DataAccess (which calls the configured LongSequenceGenerator). Seeds
 * (server/conf/HelpDeskDynamic/desks.xml): desk 1 owns 1..100000000, desk 2 100000001..200000000;
 * batches of 300. The range tests run last, in order, because they allocate new ranges.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LongSequenceGeneratorTest {
	static final long END1 = 100000000L, END2 = 200000000L;
	final MDHSettings settings = MDHSettings.getInstance();

	@BeforeAll
	static void boot() throws Exception {
		TestHost.boot();
	}

	/** Adds one row in the desk (its technician bound to the thread); gives its generated key. */
	static long add(long desk, String table, Object... columnsAndValues) throws Exception {
		MDHThreadLocal.setThreadLocal(desk, desk == 1 ? 3L : 5L);
		Row row = TestHost.row(table, columnsAndValues);
		TestHost.add(row);
		return (Long) row.get(1);
	}

	/** CURRENTBATCHEND of the name in SDSeqGenState (desk given) or SeqGenState (desk null). */
	static Long batchEnd(String name, Long desk) throws Exception {
		String table = desk == null ? "SeqGenState" : "SDSeqGenState";
		Criteria criteria = new Criteria(Column.getColumn(table, "SEQNAME"), name, 0);
		if (desk != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(table, "HELPDESKID"), desk, 0));
		}
		Row row = DataAccess.get(table, criteria).getFirstRow(table);
		return row == null ? null : (Long) row.get("CURRENTBATCHEND");
	}

	static void setBatchEnd(String name, Long desk, long end) throws Exception {
		String table = desk == null ? "SeqGenState" : "SDSeqGenState";
		UpdateQueryImpl query = new UpdateQueryImpl(table);
		query.setUpdateColumn("CURRENTBATCHEND", end);
		query.setCriteria(new Criteria(Column.getColumn(table, "SEQNAME"), name, 0));
		DataAccess.update(query);
	}

	@Test
	@Order(1)
	void eachDeskCountsItsHelpDeskTablesInItsOwnRangeAndOtherTablesShareOneCounter() throws Exception {
		assertEquals(100000003L, add(2, "UserDeptHistory", "USERID", 5L, "HELPDESKID", 2L));
		assertEquals(100000004L, add(2, "UserDeptHistory", "USERID", 6L, "HELPDESKID", 2L));
		assertEquals(100000003L, add(2, "SiteConfigSettings", "SITEID", 1L, "CONFIGID", 1, "HELPDESKID", 2L));
		assertEquals(3L, add(1, "UserDeptHistory", "USERID", 3L, "HELPDESKID", 1L));
		// one batch per desk and table; the second row of desk 2 took no new batch
		assertEquals(100000002L + 300, batchEnd("UserDeptHistory.ID", 2L));
		assertEquals(2L + 300, batchEnd("UserDeptHistory.ID", null));
		// a batch is reserved apart from the caller's transaction and outlives its rollback
		DataAccess.getTransactionManager().begin();
		assertEquals(100000002L, add(2, "QueueDefinition", "HELPDESKID", 2L));
		DataAccess.getTransactionManager().rollback();
		assertEquals(100000001L + 300, batchEnd("QueueDefinition.QUEUEID", 2L));

		// AaaRole is no help-desk table: both desks take batches of the shared counter
		assertEquals(11L, add(2, "AaaRole", "NAME", "Desk 2 role"));
		assertEquals(311L, add(1, "AaaRole", "NAME", "Desk 1 role"));
		assertEquals(610L, batchEnd("AaaRole.ROLE_ID", null));
		assertNull(batchEnd("AaaRole.ROLE_ID", 2L));
	}

	@Test
	@Order(2)
	void setValueMovesTheDesksBatchOnRenameToAndRemoveTakeTheDesksState() throws Exception {
		long first = add(2, "CustomFieldDefinition", "RELATIONAL_MAPPING", "a", "HELPDESKID", 2L);
		LongSequenceGenerator generator = new LongSequenceGenerator();
		generator.init("CustomFieldDefinition.FIELDID");
		generator.setValue(150000000L);
		assertEquals(150000300L, batchEnd("CustomFieldDefinition.FIELDID", 2L));
		long key = add(2, "CustomFieldDefinition", "RELATIONAL_MAPPING", "b", "HELPDESKID", 2L);
		assertTrue(first > END1 && key > 150000000L && key <= 150000300L, first + ", " + key);
		// an explicit key below the current value leaves the batch as it is
		generator.setValue(100000005L);
		assertEquals(key + 1, add(2, "CustomFieldDefinition", "RELATIONAL_MAPPING", "c", "HELPDESKID", 2L));

		MDHThreadLocal.setThreadLocal(2L, 5L);
		generator.renameTo("CustomFieldDefinition.OLDID");
		assertNull(batchEnd("CustomFieldDefinition.FIELDID", 2L));
		assertEquals(150000300L, batchEnd("CustomFieldDefinition.OLDID", 2L));
		long next = (Long) generator.nextValue();
		assertTrue(next > 150000300L && next <= END2, "renamed generator gave " + next);

		generator.remove();
		assertNull(batchEnd("CustomFieldDefinition.OLDID", 2L));
		assertNull(batchEnd("CustomFieldDefinition.OLDID", null));
	}

	@Test
	@Order(3)
	void rangesOfTheSeededDesks() throws Exception {
		assertEquals(Map.of(1L, END1), settings.getAllowedRange(1L));
		assertEquals(Map.of(END1 + 1, END2), settings.getAllowedRange(2L));
		assertTrue(settings.getAllowedRange(99L).isEmpty());
		assertEquals(END1 + 1, settings.getStartSeqenceValue(2L));

		assertEquals(1L, settings.getHelpdeskId(END1));
		assertEquals(2L, settings.getHelpdeskId(END1 + 1));
		assertNull(settings.getHelpdeskId(END2 + 1));

		MDHThreadLocal.setThreadLocal(2L, 5L);
		assertEquals(Map.of(END1 + 1, END2), settings.getAllowedRange());
		assertTrue(settings.isInAllowedRange(END1 + 1) && settings.isInAllowedRange(END2));
		assertFalse(settings.isInAllowedRange(END1) || settings.isInAllowedRange(END2 + 1));
		MDHThreadLocal.setThreadLocal(1L, 3L);
		assertTrue(settings.isInAllowedRange(5L));

		// reached when a batch starting in the desk's own range ends past it
		assertTrue(settings.isAllocatedRangeReached(2L, END2 - 50, END2 + 249));
		assertFalse(settings.isAllocatedRangeReached(2L, END2 - 299, END2));
		assertFalse(settings.isAllocatedRangeReached(1L, END2 - 50, END2 + 249));
		assertFalse(settings.isAllocatedRangeReached(2L, 0L, END2 + 249));
	}

	@Test
	@Order(4)
	void aDeskWhoseRangeRunsOutMovesOnAndANewDeskGetsTheNextFreeBlock() throws Exception {
		// desk 2 runs out; the block right after its range is free, so its range grows
		setBatchEnd("FlexiViews.VIEWID", 2L, END2 - 50);
		assertEquals(END2 + 1, add(2, "FlexiViews", "HELPDESKID", 2L));
		assertEquals(Map.of(END1 + 1, 300000000L), settings.getAllowedRange(2L));
		assertEquals(END2 + 300, batchEnd("FlexiViews.VIEWID", 2L));

		// a new desk gets the next free block
		long desk = add(1, "HelpDeskDetails", "NAME", "HR Help Desk", "DISPLAYNAME", "HR Help Desk", "STATUSID", 1L,
				"TYPEID", 3L, "ISDEFAULT", false, "IS_ALLUSER_AS_REQUESTER", false);
		settings.enableHelpDeskCreationMode(desk);
		try {
			assertEquals(300000001L, settings.getNewStartSequence(desk, null, null));
			assertEquals(300000001L, add(desk, "FlexiViews", "HELPDESKID", desk));
		} finally {
			settings.removeHelpDeskCreationMode();
		}
		assertEquals(Map.of(300000001L, 400000000L), settings.getAllowedRange(desk));
		assertEquals(desk, settings.getHelpdeskId(300000001L));

		// desk 1 runs out: a range of its own at the next free block, apart from its first
		setBatchEnd("FlexiViews.VIEWID", null, END1 - 50);
		assertEquals(400000001L, add(1, "FlexiViews", "HELPDESKID", 1L));
		assertEquals(Map.of(1L, END1, 400000001L, 500000000L), settings.getAllowedRange(1L));
		// another table of desk 1 moves on to that range: no new range is allocated
		setBatchEnd("Attributes.ATTRIBUTEID", null, END1 - 50);
		assertEquals(400000001L, add(1, "Attributes", "HELPDESKID", 1L));
		assertEquals(4, DataAccess.get("ESMSequenceConfig", (Criteria) null).size("ESMSequenceConfig"));
	}

	@Test
	@Order(5)
	void aDesksBatchEndThatCannotBeStoredFailsSetValue() throws Exception {
		MDHThreadLocal.setThreadLocal(2L, 5L);
		LongSequenceGenerator generator = new LongSequenceGenerator();
		generator.init("UserDeptHistory.ID");
		long end = batchEnd("UserDeptHistory.ID", 2L);
		// another transaction holds the desk's row, so the new batch end cannot be written
		DataAccess.getTransactionManager().begin();
		try {
			setBatchEnd("UserDeptHistory.ID", 2L, end);
			assertThrows(DataAccessException.class, () -> generator.setValue(end + 1000));
		} finally {
			DataAccess.getTransactionManager().rollback();
		}
	}

	@Test
	@Order(6)
	void withoutADeskTheBatchEndAndRemovalTakeTheRowStoredUnderDesk1() throws Exception {
		MDHThreadLocal.remove();
		LongSequenceGenerator generator = new LongSequenceGenerator();
		generator.init("Bulletin.ID");
		SDSequenceGeneratorBean bean = new SDSequenceGeneratorBean();
		bean.getNextBatch(generator);
		bean.setBatchEnd("Bulletin.ID", END1 - 7);
		assertEquals(END1 - 7, batchEnd("Bulletin.ID", 1L));
		bean.removeSequence("Bulletin.ID", "BIGINT");
		assertNull(batchEnd("Bulletin.ID", 1L));
	}
}
