/*
 * Reacts to Spring context events. On each refresh it has TDIdMacMgr look up its Redis template
 * bean, which must happen before that manager is used; a context close does nothing.
 */
package com.fennolor.bi.sys;

import com.fennolor.bi.td.TDIdMacMgr;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class ApplicationEventListener implements ApplicationListener<ApplicationEvent> {

	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		if(event instanceof ContextRefreshedEvent){
			
			TDIdMacMgr.instance().onRefresh();
			
		}else if(event instanceof ContextClosedEvent){
		}
	}

}
