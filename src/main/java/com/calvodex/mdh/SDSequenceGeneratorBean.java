/*
 * Hands out numbered ranges (batches) for named sequences, one state row per sequence name and
 * helpdesk id in the SDSeqGenState table, holding the last issued batch end. getNextBatch reads
 * that row, passes its end to getNextValue to compute the next start and end, then updates the row
 * or inserts it on first use. setBatchEnd, removeSequence and renameSequenceName edit the same
 * table directly. When isMDS() is true, getNextBatch, setBatchEnd and removeSequence switch
 * DBThreadLocal to "default" and restore the earlier value in finally. Helpdesk ids come from
 * MDHThreadLocal, with an in-progress helpdesk creation taking precedence.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.ds.adapter.mds.DBThreadLocal;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDSequenceGeneratorBean  
{	
	/**
	 * Indexes into the two-element array built by getNextValue: slot 0 holds the batch start, slot
	 * 1 the batch end.
	 */
	private static final int BATCHEND = 1;
	private static final int CURBATCHNUM = 0;
	private static final Logger LOGGER = Logger.getLogger(SDSequenceGeneratorBean.class.getName());
	private static final String SDSEQGENSTATE = "SDSeqGenState";
	private static final String SEQNAME = "SEQNAME";
	private static final String HELPDESKID = "HELPDESKID";
	private static final String CURRENTBATCHEND = "CURRENTBATCHEND";
	
	/**
	 * Returns {start, end} of the next batch and persists end as the new CURRENTBATCHEND, so a
	 * later call continues after it.
	 */
	public  Long[] getNextBatch(SequenceGenerator seqGen)
    throws DataAccessException, IllegalStateException,Exception   
	{
		Object oldThreadLocal = null;
        if(PersistenceInitializer.isMDS())
        {
            // The earlier value is restored in finally only when it was non-null; a null earlier
            // value leaves the thread on "default".
            oldThreadLocal=DBThreadLocal.get();
            DBThreadLocal.set("default");
        }
		try
		{
			LOGGER.log(Level.INFO,"getNextBatch called for sequence name [{0}]",seqGen.getName());
			Long defaultHelpDeskId = MDHThreadLocal.getHelpdesk();
			if(MDHSettings.getInstance().isHelpDeskCreationInProcess())
			{
				defaultHelpDeskId = MDHSettings.getInstance().getNewHelpDeskId();
			}
			if(defaultHelpDeskId == null)
			{
				defaultHelpDeskId =new Long(1L);
			}
			
			// Prefilled for the insert branch; the update branch replaces it with the stored row.
			Row r = new Row(SDSEQGENSTATE);
			r.set(SEQNAME, seqGen.getName());
			Criteria criteria =	new Criteria(Column.getColumn(SDSEQGENSTATE,SEQNAME),seqGen.getName(),QueryConstants.EQUAL);
			criteria=criteria.and(new Criteria(Column.getColumn(SDSEQGENSTATE,HELPDESKID),defaultHelpDeskId,QueryConstants.EQUAL));
			SelectQuery sq = QueryConstructor.get(SDSEQGENSTATE, criteria);
			DataObject seqNumDo = DataAccess.get(sq);
			Long[] retValue = null; 
			if(!seqNumDo.isEmpty())
			{
				LOGGER.log(Level.INFO,"Entry already present for sequence [{0}]",  seqGen.getName());
				r =  seqNumDo.getFirstRow(SDSEQGENSTATE);
				// A null stored end fails when unboxed to the long parameter of getNextValue.
				Long curBatchEnd =  (Long)r.get(CURRENTBATCHEND);
				LOGGER.log(Level.FINER,"Current batch end for  sequence [{0}] is {1}",  new Object[]{seqGen.getName(),curBatchEnd});
				// With a stored end of 600, batch size 300 and no range limit hit, this yields
				// start 601 and end 900.
				retValue = getNextValue(curBatchEnd, seqGen,false);
				r.set(CURRENTBATCHEND, retValue[BATCHEND]);
				r.set(HELPDESKID,defaultHelpDeskId);
				seqNumDo.updateRow(r);
				DataAccess.update(seqNumDo);
			}
			else
			{
				LOGGER.log(Level.INFO,"No Entry present for sequence [{0}]",seqGen.getName());
				seqNumDo = DataAccess.constructDataObject();
				//START SEQUENCE VALUE is being taken from helpdesk details with HelpdeskId.
				retValue = getNextValue(MDHSettings.getInstance().getStartSeqenceValue(defaultHelpDeskId), seqGen,true);
				r.set(CURRENTBATCHEND, retValue[BATCHEND]);
				r.set(HELPDESKID,defaultHelpDeskId);
				seqNumDo.addRow(r);
				DataAccess.add(seqNumDo); 
			}
			LOGGER.log(Level.FINER,"The new batch start for sequence [{0}] is  {1} and end is {2}",  new Object[]{seqGen.getName(),retValue[CURBATCHNUM],retValue[BATCHEND]});
			return retValue;
		}
		finally    
        {
            if(oldThreadLocal != null)
            {
                // The cast requires the saved value to be a HashMap; anything else raises
                // ClassCastException here.
                DBThreadLocal.set((HashMap)oldThreadLocal);//To swap back the values.
            }
        }
    }
	
	/**
	 * Sets the current batch end of the given sequence.
	 * @param seqName
	 * @param val
	 * @throws DataAccessException
	 */
	public void setBatchEnd(String seqName, Long val) throws DataAccessException
	{
		Object oldThreadLocal = null;
        if(PersistenceInitializer.isMDS())
        {
            oldThreadLocal=DBThreadLocal.get();
            DBThreadLocal.set("default");
        }
		
		try
		{
			// As in getNextBatch, the id falls back to 1, under which that method stores the row.
			Long defaultHelpDeskId = MDHThreadLocal.getHelpdesk();
			if(MDHSettings.getInstance().isHelpDeskCreationInProcess())
			{
				defaultHelpDeskId = MDHSettings.getInstance().getNewHelpDeskId();
			}
			if(defaultHelpDeskId == null)
			{
				defaultHelpDeskId =new Long(1L);
			}
			// Changes only an existing row matching name and helpdesk id; when none exists nothing
			// is inserted.
			UpdateQuery uq = new UpdateQueryImpl(SDSEQGENSTATE);
			uq.setUpdateColumn(CURRENTBATCHEND, val);
			Criteria criteria =	new Criteria(Column.getColumn(SDSEQGENSTATE,SEQNAME),seqName,QueryConstants.EQUAL);
			criteria=criteria.and(new Criteria(Column.getColumn(SDSEQGENSTATE,HELPDESKID),defaultHelpDeskId,QueryConstants.EQUAL));
			uq.setCriteria(criteria);
			DataAccess.update(uq);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Every failure, including unchecked ones, reaches callers as a DataAccessException.
			throw new DataAccessException(e.getMessage(), e);
		}
		finally    
        {
            if(oldThreadLocal != null)
            {
                DBThreadLocal.set((HashMap)oldThreadLocal);//To swap back the values.
            }
        }
	}
	
    /**
     * Unlike the callers, this falls back to MDHSettings' default helpdesk id rather than 1 when
     * none is set.
     */
    private Long[] getNextValue(long curBatchEnd, 
    							  SequenceGenerator seqGen,boolean isAddOperation) 
    							  throws Exception 
    {
        // Going through toString lets any numeric max value type be parsed into a long.
        long maxValue = Long.parseLong(seqGen.getMaxValue().toString()); 
        // Default range before adjustments: start at the old end, end one batch size beyond it.
        long nextBatchEnd = curBatchEnd + seqGen.getBatchSize();
        long nextBatchStart= curBatchEnd ;
        //NEXT BATCH START VALUES WILL BE CALCULATED WITH RESPECT TO HELPDESKID IN THREAD LOCAL
        Long helpdeskID = MDHThreadLocal.getHelpdesk();
		
		// Used when new helpdesk creation.
		if(MDHSettings.getInstance().isHelpDeskCreationInProcess())
		{
			helpdeskID = MDHSettings.getInstance().getNewHelpDeskId();
		}
		
		// Falls back to the default helpdesk id when none is set.
		helpdeskID = (helpdeskID == null) ? MDHSettings.getInstance().getDefaultHelpdeskId() : helpdeskID;
		
        // Once the helpdesk's allocated range is reached, numbering jumps to a new start from
        // MDHSettings; a new start of 5000 with batch size 300 gives end 5299.
        if(MDHSettings.getInstance().isAllocatedRangeReached(helpdeskID,nextBatchStart,nextBatchEnd))
        {
        	 //getting next batch start number from MDHSettings
        	 nextBatchStart = MDHSettings.getInstance().getNewStartSequence(helpdeskID,nextBatchStart,seqGen.getName() ); 
        	 int batchSize = seqGen.getBatchSize();
        	 // a batch of size 1 starts and ends on the same value
        	 if (batchSize == 1){
        		 // Same value as start + 1 - 1; both branches give a batch of exactly batchSize
        		 // values.
        		 nextBatchEnd = nextBatchStart;
        	 }else{
        		 nextBatchEnd = nextBatchStart+batchSize-1;
        	 }
        }
        else if(!isAddOperation)
        {
        	nextBatchStart= nextBatchStart+1;
        } 
      
        // Checked against the old end, so it also applies after a range jump. With max 1000, batch
        // 300 and old end 800, the end is cut to 1000; an old end already at 1000 throws.
        if (maxValue - seqGen.getBatchSize() < curBatchEnd) 
        {
            nextBatchEnd = maxValue;
            if(nextBatchEnd == curBatchEnd) 
            {
                throw new IllegalStateException("Max value exceeded for "
                                                + seqGen.getName());
            }
        }
        return new Long[] {new Long(nextBatchStart), new Long(nextBatchEnd)};
        
    }

    /**
     * Returns 300 whatever the sequence is configured with; getNextValue uses
     * seqGen.getBatchSize() and not this method.
     */
    public long getBatchSize()
    {
    	return (long)300;           	
    }
    
    /**
     * Removes a sequence from the sequence state table
     *
     * @param seqName
     * @param sqlType
     */
    public void removeSequence(String seqName, String sqlType) throws DataAccessException, IllegalStateException
    {
    	Object oldThreadLocal = null;
        if(PersistenceInitializer.isMDS())
        {
            oldThreadLocal=DBThreadLocal.get();
            DBThreadLocal.set("default");
        }
        
    	try
        {
    		//HELPDESKID IS TAKEN FROM THREAD LOCAL
        	Long defaultHelpDeskId = MDHThreadLocal.getHelpdesk();
        	// Used when new helpdesk creation.
    		if(MDHSettings.getInstance().isHelpDeskCreationInProcess())
    		{
    			defaultHelpDeskId = MDHSettings.getInstance().getNewHelpDeskId();
    		}
    		if(defaultHelpDeskId == null)
    		{
    			defaultHelpDeskId =new Long(1L);
    		}
        	
            LOGGER.log(Level.INFO,"removeSequence called for sequence name [{0}]",seqName);
            
            // These argument errors are caught by the catch below, printed and rethrown as a
            // DataAccessException.
            if(seqName == null || seqName.equals("") ) 
            {
                throw new IllegalArgumentException(" SeqName  cannot be null or empty");
            }
            else if(!(sqlType.equals("INTEGER")) && !(sqlType.equals("BIGINT"))) 
            {
                throw new IllegalArgumentException("Unkown SqlType : " + sqlType + " for sequence name " 
                                                   + seqName);
            }
            
            // Targets the single row matching both SEQNAME and the resolved helpdesk id; rows of
            // other helpdesks are left alone.
            Row r = new Row(SDSEQGENSTATE);
            r.set(SEQNAME, seqName);
            r.set(HELPDESKID, defaultHelpDeskId);
            
            DataAccess.delete(r);   
            LOGGER.log(Level.INFO,"removeSequence completed for sequence name [{0}]",seqName);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	throw new DataAccessException(e.getMessage(), e);
        }
        finally    
        {
            if(oldThreadLocal != null)
            {
                DBThreadLocal.set((HashMap)oldThreadLocal);//To swap back the values.
            }
        }
    	
    }
    
    /**
     * Empty; calling it has no effect.
     */
    public void remove(){
    	
    } 
    /**
     * Matches on SEQNAME alone, so rows of every helpdesk are renamed. No DBThreadLocal switch is
     * made, so it runs against whatever data source the thread currently holds.
     */
    public void renameSequenceName( String oldName, String newName) throws DataAccessException {
		LOGGER.info("Going to update SeqName '"+oldName+"' to '"+newName+"' in SeqGenState table.");
		UpdateQuery uq = new UpdateQueryImpl(SDSEQGENSTATE);
		uq.setUpdateColumn(SEQNAME, newName);
		Criteria criteria =	new Criteria(Column.getColumn(SDSEQGENSTATE,SEQNAME),oldName,QueryConstants.EQUAL);
		uq.setCriteria(criteria);
		DataAccess.update(uq);
	}
}
