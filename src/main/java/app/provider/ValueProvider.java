package app.provider;

// O ValueProvider é a interface que qualquer classe capaz de fornecer um valor deve implementar.
public interface ValueProvider {
    // O método provide() é chamado para obter o valor que a classe fornecedora gerencia.
    Object provide();
}
