package kd.bos.workflow.task.mobile.api.model;

/**
 * The numbers of the current user's tasks: to do, done, and his own applications running and
 * finished.
 */
public class WfCountObject {
	private Integer todoCount;
	private Integer doneCount;
	private Integer myTodoCount;
	private Integer myDoneCount;

	public Integer getTodoCount() {
		return todoCount;
	}

	public void setTodoCount(Integer todoCount) {
		this.todoCount = todoCount;
	}

	public Integer getDoneCount() {
		return doneCount;
	}

	public void setDoneCount(Integer doneCount) {
		this.doneCount = doneCount;
	}

	public Integer getMyTodoCount() {
		return myTodoCount;
	}

	public void setMyTodoCount(Integer myTodoCount) {
		this.myTodoCount = myTodoCount;
	}

	public Integer getMyDoneCount() {
		return myDoneCount;
	}

	public void setMyDoneCount(Integer myDoneCount) {
		this.myDoneCount = myDoneCount;
	}
}
