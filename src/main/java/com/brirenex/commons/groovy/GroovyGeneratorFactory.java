/*
 * Fetches a GroovyGenerator bean by its configured name from the Spring bean factory and hands it
 * the expression evaluator of a given data set. Spring supplies the factory through
 * setBeanFactory, and the bean name must be set before any generator is requested.
 */
package com.brirenex.commons.groovy;

import com.brirenex.commons.dataset.GenericDataSet;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class GroovyGeneratorFactory implements BeanFactoryAware {

    private String groovyGeneratorBean;
    private BeanFactory beanFactory;

    public String getGroovyGeneratorBean() {
        return groovyGeneratorBean;
    }

    public void setGroovyGeneratorBean(String groovyGeneratorBean) {
        this.groovyGeneratorBean = groovyGeneratorBean;
    }

    public GroovyGenerator getGroovyGenerator(GenericDataSet dataSet) {
        // Whether each call gets a new generator depends on the bean's scope in the factory; the
        // evaluator is set on whichever instance comes back.
        GroovyGenerator gen = (GroovyGenerator) beanFactory.getBean(groovyGeneratorBean);

        gen.setExpressionEvaluator(dataSet.getExpressionEvaluator());

        return gen;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }
}
