package so;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Base de las pruebas que usan el directorio de pruebas: lo arranca antes de la clase y lo para despues. */
public abstract class ConDirectorio {
    @BeforeClass
    public static void arrancaDirectorio() throws Exception {
        Directorio.arranca();
    }

    @AfterClass
    public static void paraDirectorio() {
        Directorio.para();
    }
}
