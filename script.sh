java -Dkv.host=<host> -cp target/classes:target/lib/* velnoTix.KVServer <port>
