#include <stdio.h>

int add(int a, int b) {
  return a + b;
}

int main(void) {
  int a = 1;
  int b = 2;
  int sum = add(a, b);
  printf("sum = %d\n", sum);
  return 0;
}
