// Replacement for the university's TaskWorkers: runs tasks on at most N threads.
package jp.ac.tokushima_u.db.common;

import java.util.concurrent.Semaphore;

public class TaskWorkers {

	public interface Task<A, B, C> {
		void run(A a, B b, C c);
	}

	private final int workers;
	private final Semaphore free;

	public TaskWorkers(int workers) {
		this.workers = workers;
		free = new Semaphore(workers);
	}

	public <A, B, C> void startWorker(Task<A, B, C> f, A a, B b, C c) {
		free.acquireUninterruptibly();
		new Thread(() -> {
			try {
				f.run(a, b, c);
			} finally {
				free.release();
			}
		}).start();
	}

	public void waitForWorkers() {
		free.acquireUninterruptibly(workers);
		free.release(workers);
	}
}
