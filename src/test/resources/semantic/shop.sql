create table CUSTOMERS (ID int primary key, NAME varchar(50), CITY varchar(50));
create table PRODUCTS (ID int primary key, TITLE varchar(50));
create table ORDERS (ID int primary key, CUSTOMER_ID int references CUSTOMERS(ID), PRODUCT_ID int references PRODUCTS(ID), AMOUNT decimal(10,2), ORDER_DATE date);
insert into CUSTOMERS values (1, 'Ann', 'Oslo'), (2, 'Bob', 'Rome'), (3, 'Cid', 'Oslo');
insert into PRODUCTS values (100, 'Tea'), (101, 'Jam');
insert into ORDERS values (10, 1, 100, 5.00, DATE '2024-01-05'), (11, 1, 101, 7.50, DATE '2024-02-01'), (12, 2, 100, 3.25, DATE '2024-02-03'), (13, 3, 101, 1.00, DATE '2024-03-09');
