package com.calvodex.mdh;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class MDHThreadLocalFilter implements Filter {
	
	
	public void destroy() {
	}
	
	public void init(FilterConfig filterConfig) throws ServletException {
	}
	
	/**
	 * Clears the MDH error message and the MDH ThreadLocal of the current
	 * thread before passing the request on
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException {
		// Pooled threads serve many requests, so the thread-id-keyed error message and the
		// thread-local state are cleared before this request runs. The finally block clears the
		// thread-local even if the error-message cleanup throws.
		try{
			// remove the MDH Error message from setting which is saved based on Thread id
			if(MDHSettings.getInstance().getMDHErrorMessage(Thread.currentThread().getId())!=null){
				MDHSettings.getInstance().removeMDHErrorMessage(Thread.currentThread().getId());
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally{
			// remove the MDH ThreadLocal
			MDHThreadLocal.remove();
		}
		chain.doFilter(req, res);
	}
}
