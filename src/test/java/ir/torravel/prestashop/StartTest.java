package ir.torravel.prestashop;

import org.junit.Test;

import java.util.List;

import ir.torravel.prestashop.Activities.MainActivity;

import static org.junit.Assert.assertTrue;

public class StartTest extends ShopTestBase {
    @Test
    public void splashOpensTheHomePageOfTheShop() {
        MainActivity main = startApp();
        waitFor(() -> true);
        List<String> shown = texts(main.getWindow().getDecorView());
        System.out.println(shown);
        assertTrue(shown.toString(), shown.contains("New products"));
    }
}
