import org.junit.Test;

public class GameStartTest {

    @Test
    public void midletShowsItsCanvasAndRunsTheLoop() throws Exception {
        GameDriver.start();
        GameDriver.waitFor(GameDriver::isCurrent, 5000);
        GameDriver.waitFor(() -> GameDriver.state() != 0, 5000);
    }
}
