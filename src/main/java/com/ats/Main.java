/*
 * Starts the JavaFX program. start loads MainScreen.fxml, hands the controller the stage, then
 * shows the scene. The controller exists only after load, so it is read afterwards.
 */
package com.ats;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("MainScreen.fxml"));
        Parent root = loader.load();
        MainScreenController msc = loader.getController();
        msc.stage = stage;
        stage.setScene(new Scene(root));
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
