package so.core;

/**
 * Background thread that calls revisaContextos once per interval.
 */
public class RecicladorJNDI extends Thread {
	
		private long intervalo=60000;
		private JNDIManager theJNDIMan=null;
		
	public RecicladorJNDI(JNDIManager aJndiMan, long aSleepTime) {
		theJNDIMan=aJndiMan;
		intervalo=aSleepTime;
	}

	public long getIntervalo() {
		return intervalo;
	}
	
	public void run(){
		System.out.println("run Reciclador JNDI Intervalo: "+intervalo);
		while(true){
			try {
				// Sleeps first, so the first check comes one interval after start. An interruption
				// (JNDIManager.terminate) ends the thread; any other exception is printed and the loop continues.
				RecicladorJNDI.sleep(intervalo);
				theJNDIMan.revisaContextos();
			} catch (InterruptedException e) {
				System.out.println("Fin del Hilo de reciclado (InterruptedException): "+e.getMessage());
				return;
			} catch (Exception e) {
				System.out.println("Error en Hilo (Exception): "+e.getMessage());
			}
		}
	}


	public void setIntervalo(long newIntervalo) {
		// Takes effect at the next sleep.
		this.intervalo = newIntervalo;
	}
}
