// SpasSdkClientFacade's calls; run as the README shows.
import com.taobao.spas.sdk.client.*;
import com.taobao.spas.sdk.client.identity.Credentials;
import java.nio.file.*;
SpasSdkClientFacade.registerCredentialListener("orders", () -> System.out.println("orders credential changed"));
SpasSdkClientFacade.setCredential("orders", new Credentials("orders-ak", "orders-sk"));
var c = SpasSdkClientFacade.getCredential("orders");
System.out.println("orders: " + c.getAccessKey() + " / " + c.getSecretKey());
var keyFile = Files.writeString(Files.createTempFile("billing", ".properties"), "accessKey=billing-ak\nsecretKey=billing-sk\n");
SpasSdkClientFacade.setAppProperty("billing", "spas.identity", keyFile.toString());
c = SpasSdkClientFacade.getCredential("billing");
System.out.println("billing, from " + keyFile + ": " + c.getAccessKey() + " / " + c.getSecretKey());
SpasSdkClientFacade.registerKeyCenter("orders", (peer, params) -> "key for " + peer + "/" + params.get("tenantId"));
var params = java.util.Map.of("tenantId", "t1");
var encrypted = SpasSdkClientFacade.encryptData("orders", "payments", "card 4111", params);
System.out.println("encrypted: " + encrypted);
System.out.println("decrypted: " + SpasSdkClientFacade.decryptData("orders", "payments", encrypted, params));
System.out.println("version " + SpasSdkClientFacade.getVersion());
/exit
