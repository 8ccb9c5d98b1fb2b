/*
 * Counts rows of the entity named by entityNumber through that entity's manager, using either a
 * query builder's filters or a raw filter array. Constructors pick the filter source and may turn
 * on distinct counting or name the counted field; execute tries the builder first, falls back to
 * the array, and returns null when neither was given.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class CountEntityCmd implements Command<Long>,Serializable {
	private static final long serialVersionUID = 1480016140239461724L;

	private QFilter[] filters;
	
	private boolean distinct;
	
	private EntityQueryBuilder qb;
	
	private String entityNumber;
	
	/**
	 * Field counted when a constructor does not name one; distinct stays false unless set, so the
	 * short constructors count every matching id.
	 */
	private String field = "id";
	
	public CountEntityCmd(String entityNumber,QFilter[] filters) {
		this.filters = filters;
		this.entityNumber = entityNumber;
	}
	
	public CountEntityCmd(String entityNumber,QFilter[] filters,boolean distinct) {
		this.filters = filters;
		this.entityNumber = entityNumber;
		this.distinct = distinct;
	}
	
	public CountEntityCmd(String entityNumber,QFilter[] filters,boolean distinct,String field) {
		this.filters = filters;
		this.entityNumber = entityNumber;
		this.distinct = distinct;
		this.field = field;
	}
	
	public CountEntityCmd(String entityNumber,EntityQueryBuilder builder) {
		this.entityNumber = entityNumber;
		qb = builder;
	}
	
	public CountEntityCmd(String entityNumber,EntityQueryBuilder builder,boolean distinct) {
		this.entityNumber = entityNumber;
		qb = builder;
		this.distinct = distinct;
	}
	
	public CountEntityCmd(String entityNumber,EntityQueryBuilder builder,boolean distinct,String field) {
		this.entityNumber = entityNumber;
		qb = builder;
		this.distinct = distinct;
		this.field = field;
	}
	
	@Override
	public Long execute(CommandContext commandContext) {
		// The builder's filters are read when execute runs, not at construction, so filters added
		// to the builder in between are included.
		if(qb != null){
			return commandContext.getEntityManagerByEntityNumber(entityNumber).countByFilter(field, qb.getFilters(),distinct);
		}else if(filters != null){
			return commandContext.getEntityManagerByEntityNumber(entityNumber).countByFilter(field, filters, distinct);
		}
		return null;
	}

}
