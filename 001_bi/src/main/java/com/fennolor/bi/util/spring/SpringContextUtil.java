/*
 * Keeps the ApplicationContext that Spring hands to this component in a static field, so static
 * code can look up beans by name.
 */
package com.fennolor.bi.util.spring;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有Spring容器(组件扫描时由容器注入), 供非Spring管理的类按名称取Bean
 */
@Component
public class SpringContextUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        SpringContextUtil.applicationContext = context;
    }

    public static Object getBean(String name) throws BeansException {
        // Before Spring has set the context this throws NullPointerException; an unknown name
        // throws NoSuchBeanDefinitionException.
        return applicationContext.getBean(name);
    }
}
